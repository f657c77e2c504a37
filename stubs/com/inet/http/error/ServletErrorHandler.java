// SKELETON
package com.inet.http.error;

public class ServletErrorHandler {
}
