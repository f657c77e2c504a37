// SKELETON
package com.inet.lib.ui;

public class UIProperty {
}
