// Skeleton
package com.inet.html;

public interface InetHtmlFontFactory {
}
