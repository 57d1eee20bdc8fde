package com.sylera.account;

public final class R {

  private R() {}

  public static final class drawable {
    public static int libs_account_account_ic_ari_logo = 2131230912;

    public static int libs_account_ic_ari_logo_white = 2131230913;

    private drawable() {}
  }

  public static final class string {
    public static int libs_account_account_login_prompt_business_message = 2131755194;

    public static int libs_account_account_login_prompt_skip_this = 2131755195;

    public static int libs_account_account_login_prompt_title = 2131755196;

    public static int libs_account_account_manager_not_present = 2131755197;

    public static int libs_account_back_button = 2131755198;

    public static int libs_account_coming_soon = 2131755199;

    public static int libs_account_subscription_cloud_upgrade_url = 2131755200;

    public static int libs_account_subscription_login_button = 2131755201;

    public static int libs_account_subscription_login_required_message_format = 2131755202;

    public static int libs_account_subscription_logout_button = 2131755203;

    public static int libs_account_subscription_plan_core = 2131755204;

    public static int libs_account_subscription_plan_pro = 2131755205;

    public static int libs_account_subscription_plan_ultra = 2131755206;

    public static int libs_account_subscription_upgrade_business_url = 2131755207;

    public static int libs_account_subscription_upgrade_button = 2131755208;

    public static int libs_account_subscription_upgrade_description = 2131755209;

    public static int libs_account_subscription_upgrade_known_workspace_title_format = 2131755210;

    public static int libs_account_subscription_upgrade_unknown_workspace_title = 2131755211;
    public static int libs_core_ari_accelerate_productivity = 2131755231;
    public static int libs_core_get_new_version = 2131755232;
    public static int libs_core_my_account = 2131755233;
    public static int libs_core_skip = 2131755234;

    private string() {}
  }
}
