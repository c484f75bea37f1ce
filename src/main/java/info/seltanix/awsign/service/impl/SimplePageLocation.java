package info.seltanix.awsign.service.impl;

import info.seltanix.awsign.service.TextLocator;

import java.awt.geom.Rectangle2D;

/**
 * Basic implementation of the page location.
 */
public record SimplePageLocation(Rectangle2D rectangle, int pageNumber) implements TextLocator.PageLocation {
}
