/*
 * Writes one table's rows through a GoodsStandaloneSnapshotWriter and reports failures to the
 * writer instead of throwing them. invoke wraps the binders into helpers bound to the database and
 * builds the snapshot task from them along with the table name, rows, response key, mappers and
 * flags. It runs that task between two checks that the writer's shop scope token is unchanged.
 * CancellationException is rethrown so cancellation still propagates; any other Exception goes to
 * writer.failed with a context naming the table and holding the rows as JSON.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.ad.ui.AdBannerContentKtExternalSyntheticLambda1
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManagerExternalSyntheticLambda3
import java.util.concurrent.CancellationException

class GoodsInfoManagerExternalSyntheticLambda58(
    @JvmField val writer: GoodsStandaloneSnapshotWriter,
    @JvmField val tableName: String,
    @JvmField val rows: JSONArray,
    @JvmField val responseKey: String,
    @JvmField val firstFlag: Boolean,
    @JvmField val firstMapper: Function1<*, *>,
    @JvmField val secondMapper: Function1<*, *>,
    @JvmField val thirdMapper: Function1<*, *>,
    @JvmField val secondFlag: Boolean,
    @JvmField val firstBinder: Function2<*, *, *>,
    @JvmField val database: CoreRoomDatabase,
    @JvmField val token: ShopDataScopeToken,
    @JvmField val secondBinder: Function2<*, *, *>,
    @JvmField val thirdFlag: Boolean,
    @JvmField val thirdBinder: Function2<*, *, *>
) : () -> Any {
    override fun invoke(): Any {
        val scopedBinder = ShopInfoManagerExternalSyntheticLambda3(database, token, firstBinder)
        val databaseBinder = AdBannerContentKtExternalSyntheticLambda1(secondBinder, 2, database)
        val childWriter = GoodsInfoManagerExternalSyntheticLambda76(thirdFlag, database, token, tableName, secondMapper as Function1<Any?, Number>, thirdBinder as Function2<CoreRoomDatabase, Any?, Any?>)
        // The context is built before the write, so it is ready for writer.failed; rows [] give
        // raw=[].
        val context = "table=" + tableName + " raw=" + JSON.toJSONString(rows)
        val snapshotTask = GoodsStandaloneSnapshotWriterExternalSyntheticLambda0(
            tableName, rows, responseKey, writer, firstFlag, scopedBinder, secondMapper,
            secondFlag, firstMapper, thirdMapper, databaseBinder, childWriter
        )
        val writerToken = writer.token
        // The shop scope must stay the same before and after the write
        try {
            ShopDataScope.requireUnchanged(writerToken)
            snapshotTask.invoke()
            // The second check catches a scope change made while the task ran.
            ShopDataScope.requireUnchanged(writerToken)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            writer.failed(context, e)
        }
        return Unit
    }
}
