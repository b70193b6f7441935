package com.alvavex.designd.reviewer.push.util

import java.net.Inet4Address
import java.net.InterfaceAddress
import java.net.NetworkInterface

/**
 * The IPv4 addresses of this device's running, non-loopback network interfaces: where a design
 * tool can push to.
 */
fun getLocalInterfaceAddresses(): List<InterfaceAddress> =
    NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.interfaceAddresses }
        .filter { it.address is Inet4Address }
