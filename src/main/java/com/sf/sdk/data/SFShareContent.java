/*
 * Abstract base with no fields or methods; subclasses supply all of the content.
 */
package com.sf.sdk.data;

public abstract class SFShareContent {
}
