// Stand-in for the coolerfall download manager: request priorities.
package com.coolerfall.download;

public enum Priority {
    LOW, NORMAL, HIGH
}
