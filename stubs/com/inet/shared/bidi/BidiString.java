// SKELETON
package com.inet.shared.bidi;

public class BidiString {
}
