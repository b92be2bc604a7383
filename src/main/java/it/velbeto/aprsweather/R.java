package it.velbeto.aprsweather;

public final class R {
  private R() {}

  public static final class color {
    public static int app_background=2131296256;
    public static int toolbar_background=2131296257;
    public static int toolbar_text=2131296258;
    public static int widget_offline=2131296259;
    public static int widget_online=2131296260;
    public static int widget_primary=2131296261;
    public static int widget_secondary=2131296262;
    private color() {}
  }

  public static final class drawable {
    public static int ic_refresh=2130837504;
    public static int ic_weather_partly_cloudy=2130837505;
    public static int ic_weather_rain=2130837506;
    public static int ic_weather_sunny=2130837507;
    public static int widget_background=2130837508;
    private drawable() {}
  }

  public static final class id {
    public static int error_message=2130903040;
    public static int error_panel=2130903041;
    public static int forecast_condition_0=2130903042;
    public static int forecast_condition_1=2130903043;
    public static int forecast_condition_2=2130903044;
    public static int forecast_condition_3=2130903045;
    public static int forecast_current_humidity=2130903046;
    public static int forecast_current_icon=2130903047;
    public static int forecast_current_rain=2130903048;
    public static int forecast_current_status=2130903049;
    public static int forecast_current_temperature=2130903050;
    public static int forecast_current_wind=2130903051;
    public static int forecast_day_0=2130903052;
    public static int forecast_day_1=2130903053;
    public static int forecast_day_2=2130903054;
    public static int forecast_day_3=2130903055;
    public static int forecast_icon_0=2130903056;
    public static int forecast_icon_1=2130903057;
    public static int forecast_icon_2=2130903058;
    public static int forecast_icon_3=2130903059;
    public static int forecast_rain_0=2130903060;
    public static int forecast_rain_1=2130903061;
    public static int forecast_rain_2=2130903062;
    public static int forecast_rain_3=2130903063;
    public static int forecast_refresh=2130903064;
    public static int forecast_station=2130903065;
    public static int forecast_temp_0=2130903066;
    public static int forecast_temp_1=2130903067;
    public static int forecast_temp_2=2130903068;
    public static int forecast_temp_3=2130903069;
    public static int forecast_updated=2130903070;
    public static int forecast_widget_root=2130903071;
    public static int loading_bar=2130903072;
    public static int retry_button=2130903073;
    public static int settings_button=2130903074;
    public static int web_view=2130903075;
    public static int widget_humidity=2130903076;
    public static int widget_rain=2130903077;
    public static int widget_refresh=2130903078;
    public static int widget_root=2130903079;
    public static int widget_station=2130903080;
    public static int widget_status=2130903081;
    public static int widget_temperature=2130903082;
    public static int widget_updated=2130903083;
    public static int widget_weather_icon=2130903084;
    public static int widget_wind=2130903085;
    private id() {}
  }

  public static final class layout {
    public static int activity_main=2130968576;
    public static int widget_forecast=2130968577;
    public static int widget_weather=2130968578;
    public static int widget_weather_compact=2130968579;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher=2131034112;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name=2131099648;
    public static int default_web_url=2131099649;
    public static int forecast_widget_description=2131099650;
    public static int forecast_widget_name=2131099651;
    public static int widget_description=2131099652;
    public static int widget_name=2131099653;
    public static int widget_refresh=2131099654;
    public static int widget_weather_icon=2131099655;
    private string() {}
  }

  public static final class style {
    public static int AppTheme=2131165184;
    private style() {}
  }

  public static final class xml {
    public static int forecast_widget_info=2131230720;
    public static int network_security_config=2131230721;
    public static int weather_widget_info=2131230722;
    private xml() {}
  }
}
