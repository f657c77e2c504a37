// SKELETON
package com.inet.http;

public class ClientMessageException {
}
