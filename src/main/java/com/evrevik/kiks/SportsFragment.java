/*
 * Shows one ViewPager page per sport entry in the navigation drawer's sport list, opening on the
 * sport passed in the arguments. It keeps the drawer selection and the activity title in step with
 * the current page. Each page is an empty FrameLayout whose id comes from ids by drawer row, and
 * an EventListFragment for that sport is placed into the frame when the pager instantiates it.
 * Page 0 is drawer row 0, and page p above 0 is drawer row p+1, a mapping repeated across the
 * methods below.
 */
package com.evrevik.kiks;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrevik.R;
import com.evrevik.api.models.Sport;
import com.evrevik.menu.NavigationDrawerFragment;
import com.evrevik.menu.NavigationDrawerType;

import java.util.ArrayList;
import java.util.List;

public class SportsFragment extends Fragment implements ViewPager.OnPageChangeListener {
	
	private static final String ARG_SPORT = "sport";
	private Sport mSport;
    private ViewPager sportsPager;
	/**
	 * Holds the last page handled by onPageSelected. It is null until the first call, so that call
	 * always updates the drawer and title.
	 */
	private Integer mSelectedPage = null;

	/**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SportsFragment.
     */
    public static SportsFragment newInstance(Sport sport) {
        SportsFragment fragment = new SportsFragment();
        Bundle b = new Bundle();
        b.putParcelable(ARG_SPORT, sport);
        fragment.setArguments(b);
        return fragment;
    }

    public SportsFragment() {
        // Required empty public constructor
    }
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
        	mSport = getArguments().getParcelable(ARG_SPORT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sports, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	sportsPager = (ViewPager) view.findViewById(R.id.sports_pager);
		sportsPager.setOnPageChangeListener(this);
		List<NavigationDrawerType> drawerRows = NavigationDrawerFragment.getSportList();
		// i counts every drawer entry, sports or not, so the container id follows the drawer
		// position; selectedPage is the index of the page being added.
		int i = 0;
		int selectedPage = 0;
		List<FrameLayout> eventsList = new ArrayList<FrameLayout>();
		for(NavigationDrawerType  type : drawerRows) {
			if(type instanceof com.evrevik.menu.types.Sport) {
				// selectedPage takes the index the frame is about to get, so if mSport matches the
				// third sport entry the pager opens on page 2. With no match or no sport it stays
				// 0.
				if(mSport != null && mSport.getId() == ((com.evrevik.menu.types.Sport)type).getSport().getId()) {
					selectedPage = eventsList.size();
				}
				FrameLayout fl = new FrameLayout(getActivity());
				fl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// ids[i] needs i below 15, the length of ids. instantiateItem finds this frame
				// again through the same drawer-row index.
				fl.setId(ids[i]);
				eventsList.add(fl);
			}
			i++;
		}
		sportsPager.setAdapter(new SportPagerAdapter(this, eventsList));
		sportsPager.setCurrentItem(selectedPage);
		// Calling onPageSelected directly sets the drawer selection and title for the starting
		// page.
		onPageSelected(selectedPage);
    }

	public void onItemSelected(Sport sport) {
		// PagerAdapter.getItemPosition defaults to POSITION_UNCHANGED here since it is not
		// overridden, so the drawer search always runs.
		int pageIndex = sportsPager.getAdapter().getItemPosition(sport);
		if(pageIndex == PagerAdapter.POSITION_UNCHANGED) {
			List<NavigationDrawerType> drawerRows = NavigationDrawerFragment.getSportList();
			for(int i = 0; i < drawerRows.size(); i++) {
				if(drawerRows.get(i) instanceof com.evrevik.menu.types.Sport) {
					if(((com.evrevik.menu.types.Sport)drawerRows.get(i)).getSport().getId() == sport.getId()) {
						pageIndex = i;
						break;
					}
				}
			}
		}

		// Converts a drawer row index to a page index: row 4 becomes page 3, and row 0 stays page
		// 0.
		if(pageIndex != 0) {
			pageIndex--;
		}

		sportsPager.setCurrentItem(pageIndex);
	}
    
    @Override
    public void onDetach() {
        super.onDetach();
    }

	@Override
	public void onPageScrolled(int i, float v, int i2) {
		
	}

	@Override
	public void onPageSelected(int i) {
		// Reselecting the same page does nothing. The drawer row is i for page 0 and i+1
		// otherwise, so page 2 selects row 3. Focus is requested from touch first so the list
		// leaves touch mode and shows the selection.
		if(mSelectedPage == null || i != mSelectedPage) {
			((SportsActivity) getActivity()).getNavigationDrawerFragment().getListView().requestFocusFromTouch();
			((SportsActivity) getActivity()).getNavigationDrawerFragment().getListView().setSelection(i == 0 ? 0 : i + 1);
			mSelectedPage = i;
			int index = i;
			if(index != 0) {
				index += 1;
			}

			// The cast assumes the mapped drawer row is a sport entry. Its name, resolved with the
			// activity, becomes the title.
			final com.evrevik.menu.types.Sport sport = (com.evrevik.menu.types.Sport) NavigationDrawerFragment.getSportList().get(index);

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getActivity().setTitle(sport.getName(getActivity()));
				}
			});
		}
	}

	@Override
	public void onPageScrollStateChanged(int i) {

	}
	
	/**
	 * Pages are the prebuilt frames in list order, and each page's key object is the frame view
	 * itself.
	 */
	private static class SportPagerAdapter extends PagerAdapter {

		private List<FrameLayout> views;
		SportsFragment sportsFragment;
		
		public SportPagerAdapter(SportsFragment sportsFragment, List<FrameLayout> items) {
			this.sportsFragment = sportsFragment;
			views = items;
		}
		
		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = views.get(position);
			// The frame joins the pager before the transaction is committed, so a view with id
			// ids[row] is in the hierarchy when the asynchronous commit runs. For example, page 2
			// maps to row 3 and container ids[3].
			container.addView(view, 0);
			if(position != 0) {
				position += 1;
			}
			com.evrevik.menu.types.Sport sport = (com.evrevik.menu.types.Sport) NavigationDrawerFragment.getSportList().get(position);
			// The event list goes in through the manager this fragment belongs to, replacing any
			// fragment already in that container.
			FragmentManager fragmentManager = sportsFragment.getFragmentManager();
			fragmentManager.beginTransaction().replace(ids[position], EventListFragment.newInstance(sport.getSport())).commit();
			
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object key) {
			return key == view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			container.removeView((View) view);
		}
	}
	
	/**
	 * Container ids indexed by drawer row, not by page.
	 */
	static final int[] ids = {
		R.id.sports_pager_0,
		R.id.sports_pager_1,
		R.id.sports_pager_2,
		R.id.sports_pager_3,
		R.id.sports_pager_4,
		R.id.sports_pager_5,
		R.id.sports_pager_6,
		R.id.sports_pager_7,
		R.id.sports_pager_8,
		R.id.sports_pager_9,
		R.id.sports_pager_10,
		R.id.sports_pager_11,
		R.id.sports_pager_12,
		R.id.sports_pager_13,
		R.id.sports_pager_14
	};

}
