/*
 * Stand-in for the Baidu map SDK's BitmapDescriptor: a marker's icon (the stand-in draws none).
 */
package com.baidu.mapapi.map;

/**
 * Holds no bitmap, unlike the real class.
 */
public class BitmapDescriptor {
}
