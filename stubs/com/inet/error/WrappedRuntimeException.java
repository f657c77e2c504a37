// SKELETON
package com.inet.error;

public class WrappedRuntimeException {
}
