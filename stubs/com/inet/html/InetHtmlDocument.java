// Skeleton
package com.inet.html;

public class InetHtmlDocument {
}
