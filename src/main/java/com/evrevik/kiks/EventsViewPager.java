/*
 * Declares an empty class with no fields or methods.
 */
package com.evrevik.kiks;

public class EventsViewPager {
}
