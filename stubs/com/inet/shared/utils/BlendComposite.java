// SKELETON
package com.inet.shared.utils;

public class BlendComposite {
}
