/*
 * Holds the app's custom permission name strings as compile-time constants, grouped in a nested
 * permission class so they can be looked up by name.
 */
package com.lee.news;

/* Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.gomadison.news.permission.C2D_MESSAGE";

        public static final String RECEIVE_ADM_MESSAGE = "com.gomadison.news.permission.RECEIVE_ADM_MESSAGE";

        public static final String UA_DATA = "com.gomadison.news.permission.UA_DATA";
    }
}
