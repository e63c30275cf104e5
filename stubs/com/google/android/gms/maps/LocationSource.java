package com.google.android.gms.maps; public interface LocationSource { interface OnLocationChangedListener{} }
