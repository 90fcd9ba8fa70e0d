package com.sysalin.gerador

import com.journeyapps.barcodescanner.CaptureActivity

/** Tela do leitor de QR Code; declarada no manifest para poder girar com o aparelho. */
class LeitorQr : CaptureActivity()
