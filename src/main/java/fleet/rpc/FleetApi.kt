package fleet.rpc

/**
 * Marks the contract of a remote service.
 */
interface FleetApi
