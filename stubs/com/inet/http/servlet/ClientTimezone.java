// SKELETON
package com.inet.http.servlet;

public class ClientTimezone {
}
