/*
 * Pairs a replaceable sensor with a UUID, which is random unless given.
 */
package com.melrorio.android.iotconsole.components.ubi_sensors_provider

import com.melrorio.android.iotconsole.entities.channel.UbiChannelSensor
import java.util.UUID

/**
 * Equality and hash code cover both the id and the current sensor.
 */
data class SensorRow (val id: UUID = UUID.randomUUID(), var sensor: UbiChannelSensor)
