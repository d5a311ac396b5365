package com.selvero.xyxpos.core.data.sync
