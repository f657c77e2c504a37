// SKELETON
package com.inet.persistence;

public interface PersistenceListener {
}
