package com.evrevik.api.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.evrevik.AppTestCase;

import org.json.JSONObject;
import org.junit.Test;

public class UserTest extends AppTestCase {

    private static User throughParcel(User user) {
        Parcel parcel = Parcel.obtain();
        user.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        User copy = User.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void jsonAndParcelRoundTripsKeepEveryField() throws Exception {
        String json = "{\"id\":7,\"username\":\"ann\",\"email\":\"ann@mail.example\",\"picture\":\"http://127.0.0.1/p.png\"}";
        json = new JSONObject(json).toString();
        User user = new User(new JSONObject(json));
        assertEquals(Integer.valueOf(7), user.getId());
        assertEquals(json, user.save().toString());
        assertEquals(json, new User(user.save()).save().toString());
        assertEquals(json, throughParcel(user).save().toString());

        // Without email and picture (as a kik's user may come) both stay absent.
        User plain = new User(new JSONObject("{\"id\":8,\"username\":\"bob\"}"));
        assertEquals("{\"id\":8,\"username\":\"bob\"}", throughParcel(plain).save().toString());

        // The logged-out user keeps its null id through a parcel (its packs are asked for as "(null)").
        assertNull(throughParcel(User.mockUser).getId());
        assertEquals("{}", User.mockUser.save().toString());
    }
}
