// SKELETON
package com.inet.http.utils;

public class MimeTypes {
}
