// Skeleton
package com.inet.html;

public class InetHtmlFactory {
}
