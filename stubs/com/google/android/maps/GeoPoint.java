package com.google.android.maps; public class GeoPoint {}
