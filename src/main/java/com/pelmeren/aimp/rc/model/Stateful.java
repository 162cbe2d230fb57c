package com.pelmeren.aimp.rc.model;

// Marker for player state holders
public interface Stateful {
}
