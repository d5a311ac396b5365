/*
 * Bundles many small one-argument function bodies into one class, and the constructor's functionId
 * picks which body runs on each call. The bodies cover logging under fixed tags, key selectors for
 * entities and presets, and hex formatting of bytes. Others walk network interfaces to collect
 * IPv4 broadcast addresses, encode a Long into four bytes, and build an order link entity from a
 * JSON row. Each body casts its argument to the type it expects, so a caller passing any other
 * type gets a ClassCastException.
 */
package com.selvero.xyxpos.sync.core

import android.widget.ImageView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import com.bumptech.glide.Glide
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.data.order.OrderProcessOrderLinkEntity
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.storage.CoreLocalImageEntry
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncCodec
import com.selvero.xyxpos.sync.message.BusinessMessageCodec
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.order.OrderProcessPersistenceSyncCodec
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.MatchResult

// functionId selects which of the bundled lambda bodies runs.
internal class LanSyncLocatorLambda0(
    private val functionId: Int
) : Function1<Any?, Any?> {
  /**
   * Ids 0 to 28 each have their own branch, and any other id falls through to the else branch that
   * builds an OrderProcessOrderLinkEntity.
   */
  public override fun invoke(p1: Any?): Any? = when (functionId) {
      0 ->
          {
            CoreLogger.w("LanSyncLocator", p1 as String)
            Unit
          }

      1 ->
          {
            (p1 as CoreLocalImageEntry).directory
          }

      2 ->
          {
            (p1 as AppBackgroundPreset).storageId
          }

      3 ->
          {
            p1 as AppBackgroundPreset
            "image"
          }

      4 ->
          {
            // Cancels any Glide load bound to the ImageView and releases its resources, using the
            // view both to find the request manager and as the clear target.
            Glide.with(p1 as ImageView).clear(p1)
          }

      5 ->
          {
            ((p1 as Pair<*, *>).first as RealDataSyncTask?)?.name ?: "role_permissions"
          }

      6 ->
          {
            (p1 as DeskAreaEntity).id
          }

      7 ->
          {
            CoreLogger.w("MasterSlaveSyncManager", p1 as String)
            Unit
          }

      8 ->
          {
            (p1 as SyncPeer).profile.sn
          }

      9 ->
          {
            ((p1 as Byte).toInt() and 0xff)
                .toString(16).padStart(2, '0')
          }

      10 ->
          {
            // Only checks the argument type and returns Unit, and ids 14, 22 and 26 follow the
            // same pattern.
            p1 as Socket
            Unit
          }

      11 ->
          {
            CoreLogger.w("DeviceDiscoveryTrace", p1 as String)
            Unit
          }

      12 ->
          {
            p1.toString()
          }

      13 ->
          {
            ((p1 as Byte).toInt() and 0xff)
                .toString(16).padStart(2, '0')
          }

      14 ->
          {
            p1 as InetAddress
            Unit
          }

      15 ->
          {
            (p1 as InetAddress).hostAddress ?: ""
          }

      16 ->
          {
            val networkInterface = p1 as NetworkInterface
            // Keeps only interfaces that are up and are not loopback, which are the ones usable
            // for broadcast.
            networkInterface.isUp && !networkInterface.isLoopback
          }

      17 ->
          {
            (p1 as NetworkInterface).interfaceAddresses.asSequence()
          }

      // Flattens each interface into its addresses, so one interface can yield several entries.
      18 ->
          {
            (p1 as InterfaceAddress).broadcast as? Inet4Address
          }

      19 ->
          {
            (p1 as Inet4Address).hostAddress
          }

      20 ->
          {
            val value = p1 as Long
            // Writes the low 32 bits in big-endian order and drops any higher bits; for example,
            // 0x01020304 gives bytes 1, 2, 3, 4.
            byteArrayOf(
              (value shr 24).toByte(),
              (value shr 16).toByte(),
              (value shr 8).toByte(),
              value.toByte()
            )
          }

      21 ->
          {
            CoreLogger.w("DeviceDiscoveryTrace", p1 as String)
            Unit
          }

      22 ->
          {
            p1 as SyncDeviceLocation
            Unit
          }

      23 ->
          {
            (p1 as MatchResult).groupValues[1].uppercase(Locale.ROOT)
          }

      24 ->
          {
            // Ignores the Long value and always yields "?".
            p1 as Long
            "?"
          }

      25 ->
          {
            // Serializes the canonical form with WriteMapNullValue, which keeps null-valued keys
            // in the JSON, so a key mapped to null differs from a missing key when strings are
            // compared.
            JSON.toJSONString(
              MasterDataSyncCodec.canonicalForMatch(p1 as
                      Map<*, *>),
              SerializerFeature.WriteMapNullValue
            )
          }

      26 ->
          {
            p1 as Int
            Unit
          }

      27 ->
          {
            BusinessMessageCodec.decode(null, p1 as String)
            Unit
          }

      28 ->
          {
            p1 as String
            // Ignores the String key and returns a fresh thread-safe empty set of addresses.
            ConcurrentHashMap.newKeySet<InetAddress>()
          }

      else ->
          {
            val row = p1 as JSONObject
            // Each field is read through the codec helpers, so validation of the row's values is
            // left to positiveLong and requiredText.
            OrderProcessOrderLinkEntity(
              deptId = OrderProcessPersistenceSyncCodec.positiveLong(row, "deptId"),
              processId = OrderProcessPersistenceSyncCodec.positiveLong(row,
                      "processId"),
              orderId = OrderProcessPersistenceSyncCodec.positiveLong(row,
                      "orderId"),
              relationType = OrderProcessPersistenceSyncCodec.requiredText(row,
                      "relationType")
            )
          }
  }
}
