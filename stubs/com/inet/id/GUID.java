// SKELETON
package com.inet.id;

public class GUID {
}
