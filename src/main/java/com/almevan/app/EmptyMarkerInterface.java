/*
 * Declares an interface with no methods, so implementing it adds no behavior.
 */
package com.almevan.app;

public interface EmptyMarkerInterface {}
