/*
 * Class with no fields or methods; CalloutOverlay exposes a field of this type through
 * getVisibleOverlay.
 */
package com.garrobex.callout;

public class Overlay {
}
