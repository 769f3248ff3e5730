/*
 * Base for drawer entries, each giving its label from a Context.
 */
package com.evrevik.menu;

import android.content.Context;

abstract public class NavigationDrawerType {

    public abstract String getName(Context context);

}
