// SKELETON
package com.inet.http.error;

public interface ServletErrorHandlerProvider {
}
