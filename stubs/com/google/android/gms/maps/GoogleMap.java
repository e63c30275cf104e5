package com.google.android.gms.maps; public class GoogleMap {
public interface OnCameraChangeListener{} public interface CancelableCallback{} public interface OnMarkerClickListener{} public interface OnInfoWindowClickListener{} public interface InfoWindowAdapter{} public interface OnMapClickListener{} public interface OnMapLongClickListener{} public interface OnMarkerDragListener{} }
