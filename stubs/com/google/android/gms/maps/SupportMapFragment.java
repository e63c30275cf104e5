package com.google.android.gms.maps; public class SupportMapFragment extends android.support.v4.app.Fragment {}
