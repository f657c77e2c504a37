// SKELETON
package com.inet.repository;

public class RepositoryResourceParser {
}
