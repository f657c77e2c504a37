// Skeleton
package com.inet.html.image;

public class RemoteImage {
}
