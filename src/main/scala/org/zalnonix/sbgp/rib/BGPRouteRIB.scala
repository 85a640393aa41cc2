package org.zalnonix.sbgp.rib

/**
 * BGPRouteRIB
 *
 * A RIB class for holding BGPRoutes
 */

class BGPRouteRIB extends GenIPRIB[BGPRoute]
{
	/**
	 * Routes are keyed by prefix alone, so update replaces any route with the same prefix,
	 * whatever its peer.
	 */
	def find( route : BGPRoute ) : Option[BGPRoute] = find(route.prefix)
	def update( route : BGPRoute ) : Unit = update(route.prefix, route)
	def remove( route : BGPRoute ) : Unit = remove(route.prefix)
}
