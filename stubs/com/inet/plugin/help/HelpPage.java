// SKELETON
package com.inet.plugin.help;

public class HelpPage {
}
