/*
 * Six AppCompatActivity subclasses with no body, so each behaves exactly as a plain
 * AppCompatActivity, with no layout or logic of its own.
 */
package com.galdalio.clash.act

import androidx.appcompat.app.AppCompatActivity

// Screens that this part of the app only opens; they are declared here in their plainest form.

class LoginActivity : AppCompatActivity()

class ChangeNodeActivity : AppCompatActivity()

class SettingActivity : AppCompatActivity()

class MemberRechargeActivity : AppCompatActivity()

class ActivityActivity : AppCompatActivity()

class BandPhoneActivity : AppCompatActivity()
