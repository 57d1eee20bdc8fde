/*
 * Wraps a BluetoothDevice in a SelectableBluetooth through its single-argument constructor.
 */
@file:JvmName("HeadphonesScreenStateKt")

package com.dorritix.shared.viewmodel.overview

import com.dorritix.shared.domain.model.BluetoothDevice

fun BluetoothDevice.toSelectableBluetooth(): SelectableBluetooth = SelectableBluetooth(this)
