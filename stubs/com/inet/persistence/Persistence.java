// SKELETON
package com.inet.persistence;

public class Persistence {
}
