// Stand-in for the Google Maps renderer's LatLng, which cannot run here.
package com.google.android.gms.maps.model

class LatLng(val latitude: Double, val longitude: Double)
