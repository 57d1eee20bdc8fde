package com.dorritix.shared.utils

object IpAddressMatcher {
    private const val INADDR16SZ: Int = 16
    private const val INADDR4SZ: Int = 4
    private const val INT16SZ: Int = 2

    /**
     * Compares only as many bytes as addr1 has, so all three strings should parse to the same
     * family; a 16-byte addr1 against a 4-byte mask throws out of bounds. Any unparsable input
     * throws via the non-null assertions rather than returning false.
     */
    fun matches(addr1: String, addr2: String, mask: String): Boolean {
        val maskBits: ByteArray = parseAddress(mask)!!
        val byteAddr1: ByteArray = parseAddress(addr1)!!
        val byteAddr2: ByteArray = parseAddress(addr2)!!

        for (i in byteAddr1.indices) {
            if ((byteAddr1[i].toInt() and maskBits[i].toInt()) != (byteAddr2[i].toInt() and maskBits[i].toInt())) {
                return false
            }
        }
        return true
    }

    private fun parseAddress(host: String): ByteArray? {
        // IPv4 is tried first; a string that fails it falls through to IPv6, and IPv4-mapped IPv6
        // input comes back as 4 bytes.
        return textToNumericFormatV4(host) ?: textToNumericFormatV6(host)
    }

    // Converts IPv4 address in its textual presentation form
    // into its numeric binary form.
    // @param src a String representing an IPv4 address in standard format
    // @return a byte array representing the IPv4 numeric address
    private fun textToNumericFormatV4(src: String): ByteArray? {
        val res = ByteArray(INADDR4SZ)
        var tmpValue: Long = 0
        var currByte = 0
        val len = src.length
        if (len == 0 || len > 15)
            return null
        /*
        * When only one part is given, the value is stored directly in
        * the network address without any byte rearrangement.
        *
        * When a two part address is supplied, the last part is
        * interpreted as a 24-bit quantity and placed in the right
        * most three bytes of the network address. This makes the
        * two part address format convenient for specifying Class A
        * network addresses as net.host.
        *
        * When a three part address is specified, the last part is
        * interpreted as a 16-bit quantity and placed in the right
        * most two bytes of the network address. This makes the
        * three part address format convenient for specifying
        * Class B net- work addresses as 128.net.host.
        *
        * When four parts are specified, each is interpreted as a
        * byte of data and assigned, from left to right, to the
        * four bytes of an IPv4 address.
        *
        * We determine and parse the leading parts, if any, as single
        * byte values in one pass directly into the resulting byte[],
        * then the remainder is treated as a 8-, 16- or 24- bit number
        * to be placed into the right-most (remaining) bytes.
        * For a three or four part address the last part has the same meaning
        * in both cases so it can be handled without predicate.
        */
        for (i in 0..<len) {
            val c = src[i]
            if (c == '.') {
                // A fourth dot means more than four parts, so currByte == 3 rejects it before
                // writing past res.
                if (tmpValue < 0 || tmpValue > 0xff || currByte == 3) {
                    return null
                }
                res[currByte++] = (tmpValue and 0xffL).toByte()
                tmpValue = 0
            } else {
                val digit = c.digitToIntOrNull() ?: -1
                if (digit < 0) return null
                tmpValue *= 10
                tmpValue += digit.toLong()
            }
        }
        // The last part must fit the bytes left: with two leading parts it may span 2 bytes, so
        // 65535 is accepted and 65536 rejected.
        if (tmpValue < 0 || tmpValue >= (1L shl ((4 - currByte) * 8))) return null
        when (currByte) {
            0 -> {
                // Single-part form: 3232235777 becomes bytes 192, 168, 1, 1.
                res[0] = (tmpValue shr 24 and 0xffL).toByte()
                res[1] = (tmpValue shr 16 and 0xffL).toByte()
                res[2] = (tmpValue shr 8 and 0xffL).toByte()
                res[3] = (tmpValue shr 0 and 0xffL).toByte()
            }

            1 -> {
                res[1] = (tmpValue shr 16 and 0xffL).toByte()
                res[2] = (tmpValue shr 8 and 0xffL).toByte()
                res[3] = (tmpValue shr 0 and 0xffL).toByte()
            }

            2 -> {
                res[2] = (tmpValue shr 8 and 0xffL).toByte()
                res[3] = (tmpValue shr 0 and 0xffL).toByte()
            }

            3 -> {
                res[3] = (tmpValue shr 0 and 0xffL).toByte()
            }
        }
        return res
    }

    // Convert IPv6 presentation level address to network order binary form.
    private fun textToNumericFormatV6(src: String): ByteArray? {
        // Shortest valid string is "::", hence at least 2 chars
        if (src.length < 2) {
            return null
        }
        var colonp: Int
        var ch: Char
        var saw_xdigit: Boolean
        var hok: Int
        var pch: Int
        var tp: Int
        var i: Int
        var value: Int

        val srcb = src.toCharArray()
        val dst = ByteArray(INADDR16SZ)

        var srcb_length = srcb.size
        pch = src.indexOf("%")
        if (pch == srcb_length - 1) {
            return null
        }

        // Parse only the part before the scope id
        if (pch != -1) {
            srcb_length = pch
        }

        tp = 0
        colonp = -1
        i = 0
        // A leading colon is only legal as part of "::"; a lone ":" start is rejected here.
        if (srcb[i] == ':')
            if (srcb[++i] != ':')
                return null
        var curtok: Int = i
        saw_xdigit = false
        value = 0

        while (i < srcb_length) {
            ch = srcb[i++]
            hok = ch.digitToIntOrNull(16) ?: -1
            if (hok != -1) {
                value = (value shl 4) or hok
                // Each group holds at most four hex digits' worth, 0xffff; a fifth significant
                // digit fails.
                if (value > 0xffff) {
                    return null
                }
                saw_xdigit = true
                continue
            }
            if (ch == ':') {
                curtok = i
                // An empty group marks the "::" gap; colonp records where the zero run goes and a
                // second "::" is rejected.
                if (!saw_xdigit) {
                    if (colonp != -1) {
                        return null
                    }
                    colonp = tp
                    continue
                } else if (i == srcb_length) {
                    return null
                }
                if (tp + INT16SZ > INADDR16SZ) {
                    return null
                }
                dst[tp++] = ((value shr 8) and 0xff).toByte()
                dst[tp++] = (value and 0xff).toByte()
                saw_xdigit = false
                value = 0
                continue
            }
            // An embedded IPv4 tail needs four free bytes; curtok points at the start of the
            // current group so the whole dotted text is reparsed as IPv4.
            if (ch == '.' && (tp + INADDR4SZ) <= INADDR16SZ) {

                val ia4
                            : String = src.substring(curtok, srcb_length)
                // check this IPv4 address has 3 dots, i.e. A.B.C.D
                var dot_count: Int = 0
                var index: Int = 0
                while ((ia4.indexOf('.', index).also { index = it }) != -1) {
                    dot_count++
                    index++
                }

                // Requiring exactly three dots stops the shorthand forms textToNumericFormatV4
                // accepts, like "1.2", from being used inside IPv6.
                if (dot_count != 3) {
                    return null
                }

                val v4addr
                            : ByteArray? = textToNumericFormatV4(ia4)
                if (v4addr == null) {
                    return null
                }

                for (i in 0..<INADDR4SZ) {
                    dst[tp++] = v4addr[i]
                }
                saw_xdigit = false
                break // the embedded IPv4 part ends the address
            }

            return null
        }
        if (saw_xdigit) {
            if (tp + INT16SZ > INADDR16SZ) {
                return null
            }
            dst[tp++] = ((value shr 8) and 0xff).toByte()
            dst[tp++] = (value and 0xff).toByte()
        }

        // Expands "::" by moving the bytes written after colonp to the end and zeroing the gap,
        // e.g. "1::2" puts 0x0002 in bytes 14-15.
        if (colonp != -1) {
            val n = tp - colonp

            // "::" must stand for at least one zero group, so a full 16 bytes plus "::" is
            // rejected.
            if (tp == INADDR16SZ) {
                return null
            }

            i = 1
            while (i <= n) {
                dst[INADDR16SZ - i] = dst[colonp + n - i]
                dst[colonp + n - i] = 0
                i++
            }
            tp = INADDR16SZ
        }
        if (tp != INADDR16SZ) {
            return null
        }

        // Check if this address is an IPv4-mapped address, and if so, convert it
        // accordingly
        val newdst
                    : ByteArray? = convertFromIPv4MappedAddress(dst)
        if (newdst != null) {
            return newdst
        } else {
            return dst
        }
    }

    // Utility routine to check if the InetAddress is an IPv4 mapped IPv6 address
    // and convert it to corresponding IPv4 address
    private fun convertFromIPv4MappedAddress(addr: ByteArray): ByteArray? {
        if (isIPv4MappedAddress(addr)) {
            return addr.copyOfRange(12, INADDR16SZ)
        }
        return null
    }

    // Check if the given byte array is IPv4 mapped IPv6 address or not.
    // It checks the first 12 bytes to verify the same.
    private fun isIPv4MappedAddress(addr: ByteArray): Boolean {
        // 10 bytes of 0, followed by 2 bytes of 0xff
        if (addr.size < INADDR16SZ) {
            return false
        }
        if ((
                        addr[0] == 0x00.toByte()) &&
            (addr[1] == 0x00.toByte()) &&
            (addr[2] == 0x00.toByte()) &&
            (addr[3] == 0x00.toByte()) &&
            (addr[4] == 0x00.toByte()) &&
            (addr[5] == 0x00.toByte()) &&
            (addr[6] == 0x00.toByte()) &&
            (addr[7] == 0x00.toByte()) &&
            (addr[8] == 0x00.toByte()) &&
            (addr[9] == 0x00.toByte()) &&
            (addr[10] == 0xff.toByte()) &&
            (addr[11] == 0xff.toByte())
        ) {
            return true
        }
        return false
    }
}
