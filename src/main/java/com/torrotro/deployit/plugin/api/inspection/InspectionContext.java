/*
 * Empty interface declaring no members.
 */
package com.torrotro.deployit.plugin.api.inspection;

public interface InspectionContext {
}
