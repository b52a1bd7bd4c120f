/*
 * Keys each UserInfo by its id, so an unchanged id emitted again starts no reload.
 */
package com.dortatra.ricevpn.presentations.main.tab.location

import com.dortatra.ricevpn.data.model.UserInfo

object UserInfoIdSelector : (UserInfo) -> String {
  override fun invoke(info: UserInfo): String {
    return info.id
  }
}
