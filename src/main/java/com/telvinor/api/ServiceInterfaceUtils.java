/*
 * Empty utility class in the API package, with no members.
 */
package com.telvinor.api;

public class ServiceInterfaceUtils {
}
