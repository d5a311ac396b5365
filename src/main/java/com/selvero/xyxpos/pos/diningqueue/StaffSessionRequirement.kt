package com.selvero.xyxpos.pos.diningqueue

/** What a page needs of the staff login before it binds: ORDER needs a logged-in staff member of the shop. */
enum class StaffSessionRequirement { ORDER }
