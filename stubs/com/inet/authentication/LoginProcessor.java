// SKELETON
package com.inet.authentication;

public class LoginProcessor {
}
