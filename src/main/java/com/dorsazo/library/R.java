package com.dorsazo.library;

public final class R {
  private R() {}

  public static final class raw {
    public static int ble_raw_five = 2131886080;

    public static int ble_raw_four = 2131886081;

    public static int ble_raw_three = 2131886082;

    public static int ble_raw_two = 2131886083;

    public static int filteredtemp_record_audio = 2131886084;

    public static int filteredtemp_record_ecg = 2131886085;

    public static int filteredtemp_record_ecg_lead2 = 2131886086;

    public static int filteredtemp_record_ecg_lead3 = 2131886087;

    public static int raw_wav = 2131886090;

    public static int unfilteredtemp_record_audio = 2131886091;

    public static int unfilteredtemp_record_ecg = 2131886092;

    public static int unfilteredtemp_record_ecg_lead2 = 2131886093;

    public static int unfilteredtemp_record_ecg_lead3 = 2131886094;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131951650;

    private string() {}
  }
}
