// SKELETON
package com.inet.persistence;

public class PersistenceEntry {
}
