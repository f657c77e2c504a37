// SKELETON
package com.inet.cache.image;

public class SerializableImage {
}
