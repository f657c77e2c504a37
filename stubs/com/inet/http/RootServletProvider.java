// SKELETON
package com.inet.http;

public interface RootServletProvider {
}
