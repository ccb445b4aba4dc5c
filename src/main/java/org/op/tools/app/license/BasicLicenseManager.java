package org.op.tools.app.license;

/**
 * An empty public class; it declares no members, so only its default constructor exists.
 */
public class BasicLicenseManager {
}
