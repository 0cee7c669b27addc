package expo.modules.ssgprinter

import java.util.UUID

// Bluetooth Serial Port Profile UUID
internal val SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

// Device names that look like printers
internal val PRINTER_NAME = Regex("print|pos|bx58|58|80|xp-|mtp|rpp|pt-?2|gprinter|goojprt|thermal|receipt|inner|mpt|zj|hoin|munbyn", RegexOption.IGNORE_CASE)
