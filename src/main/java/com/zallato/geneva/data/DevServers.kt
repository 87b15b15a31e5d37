/*
 * Wraps a list of server strings under the field name active_dev_servers.
 */
package com.zallato.geneva.data

data class DevServers (val active_dev_servers: List<String>)
