/*
 * Maps each plan tier to its drawable icon. Any tier other than the five listed yields null, so
 * callers must handle a missing icon.
 */
package com.melrorio.android.iotconsole.entities.account

import com.melrorio.android.iotconsole.R

val UbiAccountPlan.PlanCode.icon: Int?
    get() = when(this){
        UbiAccountPlan.PlanCode.Free -> R.drawable.free_1
        UbiAccountPlan.PlanCode.Bronze -> R.drawable.bronze_1
        UbiAccountPlan.PlanCode.Silver -> R.drawable.silver_1
        UbiAccountPlan.PlanCode.Gold -> R.drawable.gold_1
        UbiAccountPlan.PlanCode.Platinum -> R.drawable.platinum_1
        else -> null
    }
