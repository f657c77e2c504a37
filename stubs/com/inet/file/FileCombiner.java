// SKELETON
package com.inet.file;

public class FileCombiner {
}
