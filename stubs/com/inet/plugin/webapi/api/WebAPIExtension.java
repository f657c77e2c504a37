// SKELETON
package com.inet.plugin.webapi.api;

public class WebAPIExtension {
}
