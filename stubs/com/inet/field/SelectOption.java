// SKELETON
package com.inet.field;

public class SelectOption {
}
